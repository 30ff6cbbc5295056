/*
 * Checks the JSON forms exchanged with the agent through the shared Gson codec. A command object
 * is written with only the field that was set, nested under that field's name. A response is read
 * into a generic `Response` whose result type is passed with a `TypeToken`, and it carries either
 * a result or an error, with the other left null.
 */
package com.alvero.clr.agent;

import com.google.gson.reflect.TypeToken;
import com.alvero.util.json.JsonCodec;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class AgentMessagesTest {
    @Test
    void commandIsWrittenUnderItsName() {
        AgentCommands attach = new AgentCommands();
        attach.attachToVm = new AttachRequest(4242, "sampling");
        assertEquals("{\"attachToVm\":{\"pid\":4242,\"options\":\"sampling\"}}", JsonCodec.GSON.toJson(attach));

        AgentCommands list = new AgentCommands();
        list.getVmInfos = new EmptyRequest();
        // A request without parameters is written as an empty JSON object.
        assertEquals("{\"getVmInfos\":{}}", JsonCodec.GSON.toJson(list));
    }

    @Test
    void responseIsReadWithItsResultType() {
        // The parameterized type is needed because `Response`'s type argument is erased at
        // runtime; without it Gson could not know to build a `VmInfosResult`.
        Response<VmInfosResult> vms = JsonCodec.GSON.fromJson("{\"result\":{\"vmInfos\":[{\"pid\":7,\"name\":\"Shop.Api\"}]}}",
                TypeToken.getParameterized(Response.class, VmInfosResult.class).getType());
        assertNull(vms.error);
        assertEquals(7, vms.result.vmInfos[0].pid);

        Response<BooleanResult> failed = JsonCodec.GSON.fromJson("{\"error\":\"Access is denied\"}",
                TypeToken.getParameterized(Response.class, BooleanResult.class).getType());
        assertEquals("Access is denied", failed.error);
        assertNull(failed.result);
    }
}
