package com.alvero.clr.agent;

import com.alvero.clr.JsonModel;

/**
 * Arguments of a command that takes none; written as {}.
 */
@JsonModel
public class EmptyRequest {
}
