/*
 * Checks that zenAlnumToHan turns full-width digits and Latin letters into ASCII and leaves / and
 * あ unchanged.
 */
package jp.gr.java_conf.approid.voice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilityTest {

    @Test
    public void zenAlnumToHanTurnsFullWidthDigitsAndLettersOnly() {
        assertEquals("0129azAZ/あ", Utility.zenAlnumToHan("０１２９ａｚＡＺ/あ"));
    }
}
