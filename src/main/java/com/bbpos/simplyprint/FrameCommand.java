/*
 * A command with no payload that encodes itself through FrameBuilder.buildShortFrame from its
 * command and sub-command bytes; copy and clone both return a new FrameCommand holding the same
 * two bytes.
 */
package com.bbpos.simplyprint;

class FrameCommand extends Command {

	protected static final byte[] header = new byte[] {(byte) 0x27, (byte) 0x67, (byte) 0x25, (byte) 0x3b};
	
	protected FrameCommand(byte command, byte subCommand) {
		super(command, subCommand);
	}
	
	@Override
	protected byte[] toFrame() {
		return FrameBuilder.buildShortFrame(getCommand(), getSubCommand());
	}
	
	@Override
	protected Command copy() {
		return new FrameCommand(getCommand(), getSubCommand());
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return copy();
	}
	
}
