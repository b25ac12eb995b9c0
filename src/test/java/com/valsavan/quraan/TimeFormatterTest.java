package com.valsavan.quraan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The time labels' rule: m:ss below an hour, h:mm:ss from an hour on. */
public class TimeFormatterTest {

    @Test
    public void formatsMinutesBelowAnHourAndHoursFromAnHourOn() {
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("3:07", TimeFormatter.format(187000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }
}
