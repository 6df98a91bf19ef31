/*
 * Drives IngressController against a StandInDevice on a loopback address, with the device mapping
 * and the TSEMP messages read from the class path and a BasicEmsMessageSender bound to that
 * address. Setting a list of statuses returns one result per switch plus the values in force, and
 * resolving reads the statuses back as the left of a pair. Lists the element cannot take are
 * refused with IllegalArgumentException before anything is sent. A timeout surfaces as
 * RetriableCommunicationErrorException, which carries the responses already received so that a
 * later call can be handed them.
 */
package com.selvonix.tsemp.ingress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selvonix.ace8android.StandIn;
import com.selvonix.element.communication.ingress.IngressSetResult;
import com.selvonix.element.communication.ingress.IngressStatus;
import com.selvonix.element.communication.mappedmessage.repositoryimpl.ClasspathDeviceMappingRepository;
import com.selvonix.tsemp.mappedmessage.RetriableCommunicationErrorException;
import com.selvonix.tsemp.mappedmessage.repositoryimpl.BasicEmsMessageSender;
import com.selvonix.tsemp.mappedmessage.repositoryimpl.ClasspathTsempMessageRepository;

import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import standin.StandInDevice;

/** Ingress switches of an element read and set through the class-path mapping and messages, against the stand-in. */
public class IngressControllerTest {

    private static IngressController controller(String address) {
        // Each controller gets its own repositories and a sender for one address.
        return new IngressController(new ClasspathDeviceMappingRepository(), new ClasspathTsempMessageRepository(),
                new BasicEmsMessageSender(address));
    }

    @Test
    public void switchesAreSetAndReadBack() throws Exception {
        StandInDevice device = StandIn.ace8("127.0.0.86", "Node 7");
        try {
            IngressController controller = controller("127.0.0.86");
            List<IngressStatus> wanted = Arrays.asList(IngressStatus.ON, IngressStatus.OFF, IngressStatus.ATTENUATED,
                    IngressStatus.ON);

            // The result holds one entry per wanted status, in the same order.
            IngressSetResult result = controller.examineSubmoduleAndConfigureIngressStatus("ACE8", wanted, null);

            assertEquals("[INGRESS_OK, INGRESS_OK, INGRESS_OK, INGRESS_OK]", Arrays.toString(result.getSetResults()));
            assertEquals(wanted, Arrays.asList(result.getIngressValues()));
            // Reading back separately confirms that the device kept the statuses, not only that
            // the set call reported them. The null means there are no earlier responses to reuse.
            assertEquals(wanted, controller.examineSubmoduleAndResolveElementIngressStatus("ACE8", null).left);
        } finally {
            device.stop();
        }
    }

    @Test
    public void statusesTheElementCannotTakeAreRefusedBeforeSending() throws Exception {
        // No element at this address: nothing may be sent.
        IngressController controller = controller("127.0.0.87");
        // The first list is shorter than the four switches set above; the second has the right
        // count but includes UNKNOWN.
        for (List<IngressStatus> statuses : Arrays.asList(Arrays.asList(IngressStatus.ON, IngressStatus.ON),
                Arrays.asList(IngressStatus.ON, IngressStatus.ON, IngressStatus.ON, IngressStatus.UNKNOWN))) {
            try {
                // A send here would end in a timeout, which is a different exception, so passing
                // shows the check ran first.
                controller.examineSubmoduleAndConfigureIngressStatus("ACE8", statuses, null);
                fail("accepted " + statuses);
            } catch (IllegalArgumentException expected) {
                // the count of switches, or a status the element does not support
            }
        }
    }

    @Test
    public void silentElementGivesARetriableErrorAndTheRetryGoesOn() throws Exception {
        IngressController controller = controller("127.0.0.87");
        RetriableCommunicationErrorException silent = null;
        try {
            // Nothing listens at this address, so the read times out.
            controller.examineSubmoduleAndResolveElementIngressStatus("ACE8", null);
        } catch (RetriableCommunicationErrorException e) {
            silent = e;
        }
        // If no exception was thrown, silent is still null and this line fails with
        // NullPointerException.
        assertTrue(silent.getCause() instanceof SocketTimeoutException);

        // The device starts at the address the controller already sends to.
        StandInDevice device = StandIn.ace8("127.0.0.87", "Node 7");
        try {
            // The retry is handed the responses gathered before the timeout, and a fresh ACE8
            // reports every switch OFF.
            assertEquals(Arrays.asList(IngressStatus.OFF, IngressStatus.OFF, IngressStatus.OFF, IngressStatus.OFF),
                    controller.examineSubmoduleAndResolveElementIngressStatus("ACE8", silent.getReceivedResponses()).left);
        } finally {
            device.stop();
        }
    }
}
