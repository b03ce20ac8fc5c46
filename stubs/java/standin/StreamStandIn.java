/*
 * Stands in for the station's audio stream server (/stream/...): it answers as a live MP3 stream,
 * made as it is sent: silent MPEG-1 Layer III frames (44.1 kHz, mono) at the bitrate that the
 * path names ("station-128.mp3" is 128 kbit/s), for as long as the player reads.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StreamStandIn implements HttpHandler {
    /** MPEG-1 Layer III bitrates in kbit/s, by the header's bitrate index (1-14). */
    private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final Pattern BITRATE = Pattern.compile("-(\\d+)\\.mp3$");

    /** Paths of the requests received. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        Matcher m = BITRATE.matcher(path);
        int index = m.find() ? indexOf(Integer.parseInt(m.group(1))) : -1;
        if (index < 0) {
            StandInServer.send(exchange, 404, "text/plain", "");
            return;
        }
        // header: sync, MPEG-1, Layer III, no CRC; bitrate index, 44.1 kHz, no padding; mono
        byte[] frame = new byte[144 * BITRATES[index] * 1000 / 44100];
        // The frame is 144 * 128000 / 44100 = 417 bytes at 128 kbit/s, rounded down. The padding
        // bit is never set, so the stream runs slightly under the named rate, where an encoder
        // pads some frames.
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) (index << 4);
        frame[3] = (byte) 0xC0;
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) out.write(frame); // ends when the player closes the connection
        } catch (IOException closed) {
            exchange.close();
        }
    }

    private static int indexOf(int kbps) {
        for (int i = 1; i < BITRATES.length; i++) if (BITRATES[i] == kbps) return i;
        return -1;
    }
}
