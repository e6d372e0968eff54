package com.lanvaro.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanvaro.vpn.core.tlv.TLVBuilder;
import com.lanvaro.vpn.core.tlv.TerminalParam;
import com.lanvaro.vpn.core.tlv.TerminalParams;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The TLV encoder and packager that control messages are built with. */
@RunWith(RobolectricTestRunner.class)
public class TLVBuilderTest {

    private static TerminalParam param(long tag, String value) {
        TerminalParam p = new TerminalParam();
        p.setTlvTag(tag);
        p.setTlvValue(value);
        return p;
    }

    @Test
    public void byteListPaddedAndOverflowingItemCounted() {
        // tag 17, a byte list: 5 value bytes, then 3 zero bytes to the 4-byte boundary
        assertArrayEquals(new byte[] {0, 17, 0, 5, 10, 8, 0, 1, 10, 0, 0, 0}, TLVBuilder.encodeTLV(param(17, "10,8,0,1,10")));

        // three 8-byte items, at most 12 bytes a package: one item each
        TerminalParams params = new TerminalParams();
        params.addParam(param(4, "0"));
        params.addParam(param(82, "7"));
        params.addParam(param(136, "3"));
        byte[] tlvs = TLVBuilder.encodeTLV(params);
        assertEquals(3, TLVBuilder.calcTLVPkgNumber(tlvs, 12));
        assertArrayEquals(Arrays.copyOfRange(tlvs, 16, 24), TLVBuilder.getPackage(tlvs, 3, 12));
    }
}
