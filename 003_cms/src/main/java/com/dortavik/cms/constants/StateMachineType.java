/*
 * Chooses which of three kinds of state machine applies: contract, route or client.
 */
package com.dortavik.cms.constants;

public enum StateMachineType {CONTRACT, ROUTE, CLIENT}
