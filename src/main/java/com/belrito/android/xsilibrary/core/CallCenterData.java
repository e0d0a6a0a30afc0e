/*
 * Holds the agent's call-center state: its list of call centers, its ACD state, its current
 * unavailable code and the codes it may choose from. getAgents and getQueues return the same list,
 * so a change made through one shows in the other.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class CallCenterData {
	private ArrayList<CallCenterAgent> agents;
	private String agentAcdState;
	private String agentUnavailableCode;
	private UnavailableCodes unavailableCodes;

	/**
	 * Stores the given list itself, not a copy. It stays null until set.
	 */
	public void setAgents(ArrayList<CallCenterAgent> agents) {
		this.agents = agents;
	}

	public ArrayList<CallCenterAgent> getAgents() {
		return agents;
	}

	public ArrayList<CallCenterAgent> getQueues() {
		return agents;
	}

	public void setAgentAcdState(String agentAcdState) {
		this.agentAcdState = agentAcdState;
	}

	public String getAgentAcdState() {
		return agentAcdState;
	}

	public void setAgentUnavailableCode(String agentUnavailableCode) {
		this.agentUnavailableCode = agentUnavailableCode;
	}

	public String getAgentUnavailableCode() {
		return agentUnavailableCode;
	}

	public void setUnavailableCodes(UnavailableCodes unavailableCodes) {
		this.unavailableCodes = unavailableCodes;
	}

	public UnavailableCodes getUnavailableCodes() {
		return unavailableCodes;
	}
}
