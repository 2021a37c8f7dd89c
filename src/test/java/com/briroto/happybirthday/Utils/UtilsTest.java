/*
 * Checks Utils's static video list through a save-then-load round trip on data.db, along with its
 * time helpers. The tests share Utils.m_videos, the file and, in one case, the JVM default time
 * zone, so each test sets up its own list, directory or zone first.
 */
package com.briroto.happybirthday.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.TimeZone;

import org.junit.Test;

public class UtilsTest {
    static final Path DB = Paths.get(Utils.OUT_TEMP_PATH, "data.db");

    static ContentInfo info(String name) {
        ContentInfo info = new ContentInfo();
        info.strFile = "/sdcard/" + name + ".mp4";
        info.strDate = "01/02/2026   03:04:05";
        // The duration ends in the name's length, so entries differ: "a" gives 00:11 and "ccc"
        // gives 00:13.
        info.strDuration = "00:1" + name.length();
        info.strThumb = "/sdcard/" + name + ".jpg";
        return info;
    }

    @Test
    public void savedListIsOneLineThatReadsBackEntryByEntry() throws Exception {
        new File(Utils.OUT_TEMP_PATH).mkdirs();
        Utils.m_videos = new ArrayList<>();
        Utils.m_videos.add(info("a"));
        Utils.m_videos.add(info("bb"));
        Utils.m_videos.add(info("ccc"));
        Utils.SaveInfos();
        String line = new String(Files.readAllBytes(DB), StandardCharsets.UTF_8).trim();
        // The 70 characters cover the whole first entry with its fields joined by '&', then the
        // '#' and the path that start the next entry.
        assertEquals("/sdcard/a.mp4&01/02/2026   03:04:05&00:11&/sdcard/a.jpg#/sdcard/bb.mp4", line.substring(0, 70));
        assertEquals(2, line.split("#").length - 1);

        Utils.LoadInfos();
        assertEquals(3, Utils.m_videos.size());
        assertEquals(info("ccc").GetWriteInfo(), Utils.m_videos.get(2).GetWriteInfo());

        // an entry of fewer than four fields keeps its empty ones
        Files.write(DB, "/sdcard/x.mp4&date#/sdcard/y.mp4&d&00:02&/sdcard/y.jpg\n".getBytes(StandardCharsets.UTF_8));
        Utils.LoadInfos();
        // That first entry has only two fields, yet even its path comes back empty, while the
        // complete second entry parses in full.
        assertEquals("", Utils.m_videos.get(0).strFile);
        assertEquals("/sdcard/y.jpg", Utils.m_videos.get(1).strThumb);
    }

    @Test
    public void emptyListAndEmptyFileReadAsNoVideos() throws Exception {
        new File(Utils.OUT_TEMP_PATH).mkdirs();
        Utils.m_videos = new ArrayList<>();
        Utils.SaveInfos();
        Utils.LoadInfos();
        assertTrue(Utils.m_videos.isEmpty());

        // A zero-byte file must also load as no entries, not just a saved empty list.
        Files.write(DB, new byte[0]);
        Utils.LoadInfos();
        assertTrue(Utils.m_videos.isEmpty());
    }

    @Test
    public void afternoonFileNamesKeepTheirHour() {
        TimeZone zone = TimeZone.getDefault();
        // Picks a GMT offset that makes local time 15:xx. At 10 UTC the offset is +5. At 0 UTC it
        // would be +15, which is past the +14 cap here, so it wraps to -9, giving 15:00 the day
        // before.
        int offset = 15 - LocalTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 14 ? offset - 24 : offset)));
        try {
            // A 12-hour clock would put 03 at characters 9 to 10 and fail this check.
            assertTrue(Integer.parseInt(Utils.getHashString().substring(9, 11)) >= 12);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void durationsShowHoursOnlyWhenThereAreAny() {
        assertEquals("01:02:05", Utils.getFormattedTime(3725000));
        // 65999 ms is 1 minute 5.999 seconds, so seconds are truncated and no hour field appears.
        assertEquals("01:05", Utils.getFormattedTime(65999));
    }
}
