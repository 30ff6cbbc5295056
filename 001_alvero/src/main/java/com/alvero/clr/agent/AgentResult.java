package com.alvero.clr.agent;

import com.alvero.clr.JsonModel;

/**
 * The "result" part of a helper-agent response.
 */
@JsonModel
public class AgentResult {
}
