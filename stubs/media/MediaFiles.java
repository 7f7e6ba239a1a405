// Stands in for the platform's media decoding as Robolectric hosts android.media.MediaPlayer: the
// host's player asks this provider (ShadowMediaPlayer.setMediaInfoProvider) what a data source holds.
// A readable recording lasts from the time in its name (drive_/sentry_yyyyMMdd_HHmmss, as the
// recording service names it) to its last-modified time, when the service closed it; a path that is
// no readable file fails in setDataSource as the platform's does. Host installs it when it starts.
package media;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaFiles {
    static final Pattern STAMP = Pattern.compile("(\\d{8}_\\d{6})\\.\\w+$");

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(MediaFiles::info);
    }

    static ShadowMediaPlayer.MediaInfo info(DataSource source) {
        String path = ReflectionHelpers.getField(source, "dataSource");
        File f = new File(path);
        // The platform opens a plain path as a file: FileNotFoundException when it can't
        try (FileInputStream in = new FileInputStream(f)) {
            Matcher m = STAMP.matcher(f.getName());
            if (!m.find()) throw new IOException("setDataSource failed: " + f.getName() + " is no recording");
            long from = new SimpleDateFormat("yyyyMMdd_HHmmss").parse(m.group(1)).getTime();
            // Unlike the platform, which reads a recording's duration from the media itself, this
            // stub takes it as the milliseconds from the name's timestamp to the file's
            // last-modified time, never below zero.
            return new ShadowMediaPlayer.MediaInfo((int) Math.max(0, f.lastModified() - from), 0);
        } catch (IOException | ParseException e) {
            throw MediaFiles.<RuntimeException>sneaky(e);
        }
    }

    /** setDataSource declares IOException: the provider's interface doesn't, so it passes unchecked. */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
        throw (T) t;
    }
}
