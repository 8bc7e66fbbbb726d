/*
 * Abstract base for outgoing commands: it holds a fixed command byte and a changeable sub-command
 * byte, leaves frame encoding to toFrame in subclasses, and routes clone through copy so each
 * subclass defines how it is duplicated.
 */
package com.bbpos.simplyprint;

abstract class Command {

	protected static final byte[] signature = new byte[] {(byte) 0xc5, (byte) 0xf7, (byte) 0x2a, (byte) 0x6c};
	
	private byte command;
	private byte subCommand;
	
	protected Command(byte command, byte subCommand) {
		this.command = command;
		this.subCommand = subCommand;
	}
	
	protected byte getCommand() {
		return command;
	}
	
	protected byte getSubCommand() {
		return subCommand;
	}
	
	protected void setSubCommand(byte subCommand) {
		this.subCommand = subCommand;
	}
	
	protected abstract byte[] toFrame();
	
	protected abstract Command copy();
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return copy();
	}
	
}
