/*
 * Checks the table KSXData builds: sample code points map to two-byte codes at range edges such as
 * 0x3f7e followed by 0x4021, and the map holds exactly 5404 + 2820 entries.
 */
package com.printer.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KSXDataTest {

	@Test
	public void holdsSymbolsHangulAndEveryHanjaRow() {
		KSXData data = new KSXData();
		assertEquals(Integer.valueOf(0x2121), data.map.get(12288));
		assertEquals(Integer.valueOf(0x3f7e), data.map.get(50920));
		assertEquals(Integer.valueOf(0x4021), data.map.get(50921));
		assertEquals(Integer.valueOf(0x5f7e), data.map.get(32626));
		assertEquals(Integer.valueOf(0x6021), data.map.get(32997));
		assertEquals(Integer.valueOf(0x6a50), data.map.get(24944));
		assertEquals(Integer.valueOf(0x7d7e), data.map.get(35440));
		assertEquals(5404 + 2820, data.map.size());
	}
}
