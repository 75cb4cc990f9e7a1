package com.braderen.common.general.data;

import java.util.Observable;

/**
 * Run monitor of a design engine: whether the run may go on, how far it has got out of its
 * budget, and the options it ran with. Observers are told of every change.
 */
public class SequenceData extends Observable implements CancelToken {
	private int maxValue;
	private int currentValue = 0;
	private boolean running = true;
	private Object options;
	private int stage = 0;
	private int state = 0;

	public SequenceData(int maxValue) {
		this.maxValue = maxValue;
	}

	/** False once the run has been interrupted. */
	public boolean isRunning() {
		return running;
	}

	public boolean isIntrupted() {
		return !running;
	}

	/** Asks the run to stop. */
	public void setIntrupted() {
		running = false;
		setChanged();
		notifyObservers();
	}

	public int getMaxValue() {
		return maxValue;
	}

	public int getCurrentValue() {
		return currentValue;
	}

	public void updateCurrentValue(int delta) {
		currentValue += delta;
		setChanged();
		notifyObservers();
	}

	public void setOptions(Object options) {
		this.options = options;
	}

	/** The stage the run has reached; 1 when the search has finished. */
	public void setStage(int stage) {
		this.stage = stage;
		setChanged();
		notifyObservers();
	}

	public int getStage() {
		return stage;
	}

	/** The engine's final state: 0 when it found results, 1 when it failed. */
	public void setState(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}
}
