/*
 * Serializable, Jackson-mapped holder of per-module data keyed by an integer: parameter arrays,
 * family codes and tables kept as nested byte lists. The maps start empty, but the setters can
 * replace them with any map, including null. convertToByteTables turns the list-based tables into
 * fresh byte arrays for callers that need them.
 */
package com.selvonix.tsemp.proxy;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmsElementDataDTO  implements Serializable {

	private static final long serialVersionUID = 5209651072319406443L;

	@JsonIgnore
	private Map<Integer,short[]> moduleParameters=new HashMap<>();

	@JsonIgnore
	private Map<Integer,Short> moduleFamily=new HashMap<>();

	/**
	 * Each table is a list of rows and each row a list of bytes; rows may differ in length.
	 */
	@JsonIgnore
	private Map<Integer,List<List<Byte>>> moduleTables=new HashMap<>();

	@JsonGetter
	public Map<Integer, short[]> getModuleParameters() {
		return moduleParameters;
	}

	@JsonSetter
	public void setModuleParameters(Map<Integer, short[]> moduleParameters) {
		this.moduleParameters = moduleParameters;
	}

	@JsonGetter
	public Map<Integer, Short> getModuleFamily() {
		return moduleFamily;
	}

	@JsonSetter
	public void setModuleFamily(Map<Integer, Short> moduleFamily) {
		this.moduleFamily = moduleFamily;
	}

	@JsonGetter
	public Map<Integer, List<List<Byte>>> getModuleTables() {
		return this.moduleTables;
	}

	@JsonSetter
	public void setModuleTables(Map<Integer, List<List<Byte>>> moduleTables) {
		this.moduleTables=moduleTables;
	}

	@JsonIgnore
	public Map<Integer,byte[][]> convertToByteTables() {
		// A new map is built, and moduleTables must be non-null for the loop below.
		Map<Integer,byte[][]> result=new HashMap<>();
		for (Map.Entry<Integer,List<List<Byte>>> e : moduleTables.entrySet()) {
			List<List<Byte>> table=e.getValue();
			if (table==null || table.isEmpty()) {
				// A null or empty table becomes an array with zero rows.
				result.put(e.getKey(), new byte[0][0]);
			} else {
				byte[][] data=new byte[table.size()][];
				int r=0;
				for (List<Byte> row : table) {
					// Each row gets its own length, so rows [1,2,3] and [4] give a two-row array
					// with lengths 3 and 1.
					data[r]=new byte[row.size()];
					int c=0;
					for (Byte element : row) {
						// A null element is stored as 0, but a row that is itself null cannot be
						// sized here.
						data[r][c++]=element==null ? 0 : element;
					}
					r++;
				}
				result.put(e.getKey(), data);
			}
		}
		return result;
	}


}
