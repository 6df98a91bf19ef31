/*
 * Parses a mapped message path string of the form document.message.parsingDefinition, followed by
 * optional whitespace-separated key=value parameters, after substituting ${name} placeholders from
 * a generic parameter map. The resulting immutable object names the definitions document and the
 * message. It builds a cache key from its parameters merged with runtime ones. It also walks a
 * decoded response map along the parsing definition, descending through indexed list elements to
 * pick out one value.
 */
package com.selvonix.tsemp.mappedmessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmsMessagePath {

    private final static Logger log = LoggerFactory.getLogger(EmsMessagePath.class);

    /**
     * Matches ${name} placeholders; the name contains no whitespace and ends at the first closing
     * brace.
     */
    private final static Pattern GENERIC_PARAMETER_PATTERN = Pattern.compile("\\$\\{(\\S+?)\\}");


    private final String messageDefinitionsDocument;
    private final String messageDefinitionName;
    private final String responseParsingDefinition;

    /**
     * Parameters given after the parsing definition in the path; each value is the raw string from
     * its key=value pair.
     */
    private final Map<String, Object> requestParameters;


    private EmsMessagePath(String messageDefinitionsDocument, String messageDefinitionName,
            String responseParsingDefinition, Map<String, Object> parameters) {

        this.messageDefinitionsDocument = messageDefinitionsDocument;
        this.messageDefinitionName = messageDefinitionName;
        this.responseParsingDefinition = responseParsingDefinition;
        this.requestParameters = parameters;

        log.debug("EmsMessagePath constructed: doc: {}, def: {}, parsing: {}.",
                messageDefinitionsDocument, messageDefinitionName, responseParsingDefinition);

    }


    /**
     * Substitutes each placeholder whose name is a key of the map; String.replace swaps every
     * occurrence of that placeholder text, and unknown names stay in the path unchanged. A null or
     * empty map returns the path as is.
     */
    private static String replaceParameters(String path, Map<String, String> genericParameters) {
        String replaced;

        if (genericParameters != null && !genericParameters.isEmpty()) {
            Matcher matcher = GENERIC_PARAMETER_PATTERN.matcher(path);
            replaced = path;

            while (matcher.find()) {
                String parameter = matcher.group(1);

                if (genericParameters.containsKey(parameter)) {
                    String parameterString = genericParameters.get(parameter);
                    replaced = replaced.replace(matcher.group(), parameterString);
                }

            }
        } else {
            replaced = path;
        }

        return replaced;
    }

    /**
     * Example: "doc.msg.list[2].value a=1" gives document "doc", message "msg", parsing definition
     * "list[2].value" and parameters {a=1}. "doc.msg." falls back to the parsing definition
     * "value", while "doc.msg" or a definition ending in a dot is rejected.
     */
    public static EmsMessagePath parsePath(String path, Map<String, String> genericParameters) throws IllegalArgumentException {
        path = replaceParameters(path, genericParameters);

        int dotIndex = path.indexOf(".");

        if (dotIndex < 0) {
            log.warn("Message definition is missing message name: {}.", path);
            throw new IllegalArgumentException("Message definition message name is missing.");
        }

        String messageDefinitionsDocument = path.substring(0, dotIndex);

        path = path.substring(dotIndex + 1);
        dotIndex = path.indexOf(".");

        if (dotIndex < 0) {
            log.warn("Message definition is missing parsing instructions: {}.", path);
            throw new IllegalArgumentException("Message definition parsing instructions are missing.");
        }

        String messageDefinitionName = path.substring(0, dotIndex);

        String afterName = path.substring(dotIndex + 1); // .value /inList[3].
        if (afterName.length() == 0) {
            afterName = "value";
        } else if (afterName.endsWith(".")) {
            log.warn("Invalid response parsing definition: {}.", afterName);
            throw new IllegalArgumentException("Invalid Response Parsing Definition.");
        }

        // The first whitespace-separated token is the parsing definition; the remaining tokens are
        // parameters.
        String[] parts = afterName.split("\\s+");
        String responseDefinition = parts[0];

        String[] parameterComponents = Arrays.copyOfRange(parts, 1, parts.length);
        Map<String, Object> parameters = parseMethodParameters(parameterComponents);

        return new EmsMessagePath(messageDefinitionsDocument, messageDefinitionName, responseDefinition, parameters);
    }

    /**
     * Each token must split into exactly one key and one value: "a=" or "a=b=c" throw, a bare "="
     * splits into nothing and is skipped, and a repeated key keeps its last value.
     */
    private static Map<String, Object> parseMethodParameters(String[] parameterComponents) throws IllegalArgumentException {
        Map<String, Object> parameters = new HashMap<>();

        for (String parameter : parameterComponents) {
            String[] keyValue = parameter.split("=");

            if (keyValue.length == 0) {
                continue;
            }

            if (keyValue.length != 2) {
                log.warn("Invalid parameter definition: {}.", parameter);
                throw new IllegalArgumentException("Invalid parameter definition: " + parameter);
            }

            parameters.put(keyValue[0], keyValue[1]);
        }


        return parameters;
    }



    public String getMessageDefinitionsDocument() {
        return messageDefinitionsDocument;
    }

    public String getMessageDefinitionName() {
        return messageDefinitionName;
    }

    public String getResponseParsingDefinition() {
        return responseParsingDefinition;
    }

    public Map<String, Object> getRequestParameters() {
        return requestParameters;
    }

    /**
     * The TreeMap sorts keys, so the same parameters give the same key whatever their insertion
     * order, and runtime values override path values with the same name. Example: document "d",
     * message "m", path {b=2} and runtime {a=1} give "d.m(a=1, b=2)"; no parameters give "d.m()".
     */
    public String getUniqueMessageKey(Map<String,Object> runtimeParameters) {
        Map<String, Object> combinedParameters = new TreeMap<>(); // parameter merging

        if (requestParameters != null) {
            combinedParameters.putAll(requestParameters);
        }

        if (runtimeParameters != null) {
            combinedParameters.putAll(runtimeParameters);
        }

        String parameterString;

        if (combinedParameters.size() == 0) {
            parameterString = "";
        } else {
            StringBuffer buf = new StringBuffer();
            for (Map.Entry<String, Object> entry : combinedParameters.entrySet()) {
                buf.append(entry.getKey());
                buf.append("=");
                buf.append(entry.getValue().toString());
                buf.append(", ");
            }
            // Drops the trailing ", " left after the last entry.
            buf.delete(buf.length() - 2, buf.length());
            parameterString = buf.toString();
        }


        String uniqueKey = messageDefinitionsDocument + "." + messageDefinitionName + "(" + parameterString + ")";

        return uniqueKey;
    }


    /**
     * Splits the parsing definition on dots. Every part ending in "]" replaces the current map
     * with a list element, and only the last part may be a plain key, whose value is returned. A
     * plain key before the end throws, and a definition ending with an indexed part returns that
     * element map itself. Example: "items[1].name" takes element 1 of the "items" list and returns
     * its "name" entry.
     */
    public Object parseResponseMessage(Map<String, Object> responseMap) {
        String[] pathParts = responseParsingDefinition.split("\\.");
        Map<String, Object> map = responseMap;
        Object o = map;

        for (int i = 0; i < pathParts.length; i++) {
            if (pathParts[i].endsWith("]")) {
                map = fetchListElement(pathParts[i], map);
                o = map;
            } else {
                if (i == pathParts.length - 1) {
                    o = map.get(pathParts[i]);
                } else {
                    log.warn("Nested maps not allowed in message responses.");
                    throw new IllegalArgumentException("Nested maps not allowed.");
                }
                break;
            }

        }

        return o;
    }


    /**
     * For "items[3]" this reads index 3 and key "items". A missing or empty list, an index outside
     * the list, a non-numeric index or a non-list value all throw IllegalArgumentException.
     */
    private Map<String, Object> fetchListElement(String pathPart, Map<String, Object> responseMap) {
        log.debug("Parsing list value from path: {}.", pathPart);

        int lsqBracket = pathPart.indexOf("[");

        String indexValue = pathPart.substring(lsqBracket + 1, pathPart.length() - 1);

        try {
            int index = Integer.parseInt(indexValue);
            List<Map<String, Object>> listElement = (List<Map<String, Object>>) responseMap.get(pathPart.substring(0, lsqBracket));

            if (listElement == null || listElement.size() == 0) {
                log.warn("Element returned an empty list, not allowed.");
                throw new IllegalArgumentException("Empty list received, not allowed.");
            } else if (index < 0 || index >= listElement.size()) {
                log.warn("Invalid index position {} specified. Must be > 0 and less than list size ({}).",
                        index, listElement.size());
                throw new IllegalArgumentException("Invalid list position specified.");
            }
            return listElement.get(index);

        } catch (NumberFormatException e) {
            log.warn("Invalid array index in list handling.", e);
            throw new IllegalArgumentException("Invalid array index.", e);
        } catch (ClassCastException e) {
            log.warn("Datatype in the key is not a list.", e);
            throw new IllegalArgumentException("No list in key.", e);
        }

    }

}
