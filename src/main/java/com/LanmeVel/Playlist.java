package com.LanmeVel;

import android.content.Context;
import android.content.res.Resources;
import android.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * A station's tracks with a cursor (the current index) that moves as the shuffle and repeat modes
 * say. Playlists are made by a {@link PlaylistBuilder} from the station's resource arrays, or read
 * back from the app's files by a {@link PlaylistLoader}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * How the playlist came to be: AUTOMATIC is made from the station's resources.
     */
    public enum PlaylistSource { AUTOMATIC }

    /**
     * Why the cursor moves on: the listener asked for the next track, or the current one ended.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public final String id;
    public final String name;
    /**
     * The assets folder that ASSET items' uris are relative to, "" for the assets root.
     */
    public final String folder;
    /**
     * The class name of the activity the playlist belongs to.
     */
    public String ownerClassName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The playback position in the current track, in milliseconds.
     */
    public int position;
    /**
     * The audio service's state for this playlist, which its list rows show.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /**
     * The order SHUFFLE plays the indexes in, starting at the track that was current when it was
     * made. It is made again when the listener picks another track or the order is used up.
     */
    private int[] shuffleOrder;
    private final Random random = new Random();

    Playlist(String id, String name, String folder, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = folder == null ? "" : folder;
        this.items = new ArrayList<>(items);
    }

    /**
     * Whether the station's tracks include a playlist file (.pls or .m3u) to expand.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(trackTypesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            AudioItem.TrackType type = AudioItem.TrackType.of(at(types, i), files[i]);
            if (type == AudioItem.TrackType.PLAYLIST_FILE) {
                return true;
            }
        }
        return false;
    }

    private static String at(String[] values, int i) {
        return values != null && i < values.length ? values[i] : "";
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Points the cursor at a track; an invalid index leaves no current track (-1).
     */
    public void setCurrentIndex(int index) {
        int newIndex = isValidIndex(index) ? index : -1;
        if (newIndex != currentIndex) {
            currentIndex = newIndex;
            shuffleOrder = null;
        }
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist (same id), also when the two are different objects.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Moves the cursor to the next track. A track that ended is played again under ONE_TRACK; at
     * the end of the list the cursor starts over under ALL_TRACKS or when the listener asked, and
     * stays put otherwise.
     *
     * @return false when the cursor did not move on (an empty list, or the end with repeat off)
     */
    public boolean advance(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        boolean startOver = reason == AdvanceReason.MANUAL || repeatMode != RepeatMode.OFF;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            int next = shufflePosition() + 1;
            if (next == size) {
                if (!startOver) {
                    return false;
                }
                shuffleOrder = makeShuffleOrder();
                next = Math.min(1, size - 1);
            }
            currentIndex = shuffleOrder[next];
        } else {
            int next = currentIndex + 1;
            if (next == size) {
                if (!startOver) {
                    return false;
                }
                next = 0;
            }
            currentIndex = next;
        }
        return true;
    }

    /**
     * Moves the cursor to the previous track, from the first one to the last.
     *
     * @return false for an empty list
     */
    public boolean previous() {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            int previous = shufflePosition() - 1;
            currentIndex = shuffleOrder[previous < 0 ? size - 1 : previous];
        } else {
            currentIndex = currentIndex <= 0 ? size - 1 : currentIndex - 1;
        }
        return true;
    }

    /**
     * The current track's place in the shuffle order (made if needed), -1 with no current track.
     */
    private int shufflePosition() {
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            shuffleOrder = makeShuffleOrder();
        }
        for (int i = 0; i < shuffleOrder.length; i++) {
            if (shuffleOrder[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private int[] makeShuffleOrder() {
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        for (int i = order.length - 1; i > 0; i--) {
            swap(order, i, random.nextInt(i + 1));
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                swap(order, 0, i);
            }
        }
        return order;
    }

    private static void swap(int[] values, int i, int j) {
        int value = values[i];
        values[i] = values[j];
        values[j] = value;
    }

    /**
     * Makes a playlist from tracks: the station's resource arrays, or arrays given to addTracks.
     * build() fetches each playlist file (.pls / .m3u) over HTTP and puts its streams in its place;
     * cancel() stops it from another thread.
     */
    public static class PlaylistBuilder {

        private static final int TIMEOUT_MILLIS = 15000;
        /**
         * More than this is not a playlist file (an audio stream, say) and is not read further.
         */
        private static final int MAX_PLAYLIST_FILE_BYTES = 64 * 1024;

        public String id;
        public String name;
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * The built playlist's current index; out of range, the first track is current.
         */
        public int currentIndex;
        public int position;

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile HttpURLConnection connection;

        /**
         * A builder for a playlist that the given context (the station's activity) owns.
         */
        public PlaylistBuilder(Context context) {
            ownerClassName = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the station's resource arrays.
         */
        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes,
                                             int descriptionsRes, int trackTypesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes),
                    resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes),
                    resources.getStringArray(trackTypesRes));
        }

        /**
         * Adds a track per file; trackTypes holds the _track_types codes (see {@link AudioItem}).
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(AudioItem.TrackType.of(at(trackTypes, i), files[i]),
                        files[i], at(titles, i), at(descriptions, i), "", "", ""));
            }
            return this;
        }

        /**
         * @return the playlist, or null when cancelled or when a playlist file could not be read
         */
        public Playlist build() {
            synchronized (this) {
                if (state == PlaylistLoader.LoaderState.CANCELLED) {
                    return null;
                }
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            List<AudioItem> items = new ArrayList<>();
            try {
                for (AudioItem track : tracks) {
                    if (track.type == AudioItem.TrackType.PLAYLIST_FILE) {
                        items.addAll(expand(track));
                    } else {
                        items.add(track);
                    }
                }
            } catch (IOException | RuntimeException e) {
                synchronized (this) {
                    if (state != PlaylistLoader.LoaderState.CANCELLED) {
                        if (e instanceof RuntimeException) {
                            throw (RuntimeException) e;
                        }
                        state = PlaylistLoader.LoaderState.FAILED;
                    }
                }
                return null;
            }
            Playlist playlist = new Playlist(id, name, "", items);
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.position = position;
            playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex
                    : items.isEmpty() ? -1 : 0;
            synchronized (this) {
                if (state == PlaylistLoader.LoaderState.CANCELLED) {
                    return null;
                }
                state = PlaylistLoader.LoaderState.DONE;
            }
            return playlist;
        }

        /**
         * Stops build(), also while it waits for a server: it then returns null.
         */
        public void cancel() {
            synchronized (this) {
                state = PlaylistLoader.LoaderState.CANCELLED;
            }
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /**
         * The live streams a playlist file lists, titled as it says or else as the file's track.
         */
        private List<AudioItem> expand(AudioItem playlistFile) throws IOException {
            URL url = new URL(playlistFile.uri);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            connection = c;
            try {
                if (isCancelled()) {
                    throw new IOException("cancelled");
                }
                c.setConnectTimeout(TIMEOUT_MILLIS);
                c.setReadTimeout(TIMEOUT_MILLIS);
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + c.getResponseCode());
                }
                String text = read(c.getInputStream());
                boolean pls = text.trim().toLowerCase(Locale.US).startsWith("[playlist]");
                Map<Integer, String[]> entries = pls ? parsePls(text) : parseM3u(text);
                List<AudioItem> streams = new ArrayList<>();
                for (String[] entry : entries.values()) {
                    if (entry[0] != null && entry[0].length() > 0) {
                        String title = entry[1] != null && entry[1].length() > 0
                                ? entry[1] : playlistFile.title;
                        streams.add(new AudioItem(AudioItem.TrackType.LIVE_STREAM,
                                new URL(url, entry[0]).toString(), title,
                                playlistFile.description, "", "", ""));
                    }
                }
                if (streams.isEmpty()) {
                    throw new IOException(url + ": no streams");
                }
                return streams;
            } finally {
                connection = null;
                c.disconnect();
            }
        }

        private static String read(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                if (out.size() > MAX_PLAYLIST_FILE_BYTES) {
                    throw new IOException("not a playlist file");
                }
            }
            return out.toString("UTF-8");
        }

        /**
         * PLS: FileN=address and TitleN=title lines, by entry number N.
         */
        private static Map<Integer, String[]> parsePls(String text) {
            Map<Integer, String[]> entries = new TreeMap<>();
            for (String line : text.split("\r?\n")) {
                int equals = line.indexOf('=');
                String key = equals < 0 ? ""
                        : line.substring(0, equals).trim().toLowerCase(Locale.US);
                int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : -1;
                if (field < 0) {
                    continue;
                }
                try {
                    int number = Integer.parseInt(key.substring(field == 0 ? 4 : 5));
                    String[] entry = entries.get(number);
                    if (entry == null) {
                        entry = new String[2];
                        entries.put(number, entry);
                    }
                    entry[field] = line.substring(equals + 1).trim();
                } catch (NumberFormatException notAnEntry) {
                    // some other key
                }
            }
            return entries;
        }

        /**
         * M3U: an address per line, each titled by the #EXTINF line before it.
         */
        private static Map<Integer, String[]> parseM3u(String text) {
            Map<Integer, String[]> entries = new TreeMap<>();
            String title = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    title = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    entries.put(entries.size(), new String[]{line, title});
                    title = null;
                }
            }
            return entries;
        }
    }

    /**
     * Saves a playlist as JSON, with the time it was saved, in the app's files, and reads it back.
     * A load or save runs on the caller's thread; another thread may set state to CANCELLED
     * meanwhile, and a load then leaves it so.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the playlist was saved, in System.currentTimeMillis() terms.
         */
        public long timestamp;

        private Playlist playlist;

        /**
         * A loader to load() a playlist.
         */
        public PlaylistLoader() {
        }

        /**
         * A loader to save() the given playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist saved in the file. A file that is not a saved playlist leaves the
         * loader FAILED.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                byte[] data = file(context, filename).readFully();
                JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                long savedAt = json.getLong("timestamp");
                Playlist loaded = fromJson(json.getJSONObject("playlist"));
                if (state == LoaderState.RUNNING) {
                    timestamp = savedAt;
                    playlist = loaded;
                    state = LoaderState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * The playlist that load() read, null if it read none.
         */
        public Playlist getPlaylist(Context context) {
            return state == LoaderState.DONE ? playlist : null;
        }

        /**
         * Writes the playlist, replacing the file whole or not at all.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            AtomicFile file = file(context, filename);
            FileOutputStream out = null;
            try {
                JSONObject json = new JSONObject();
                long savedAt = System.currentTimeMillis();
                json.put("timestamp", savedAt);
                json.put("playlist", toJson(playlist));
                out = file.startWrite();
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                file.finishWrite(out);
                timestamp = savedAt;
                finish(LoaderState.DONE);
            } catch (JSONException | IOException e) {
                if (out != null) {
                    file.failWrite(out);
                }
                finish(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        private void finish(LoaderState result) {
            if (state == LoaderState.RUNNING) {
                state = result;
            }
        }

        private static AtomicFile file(Context context, String filename) {
            return new AtomicFile(new File(context.getFilesDir(), filename));
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject()
                        .put("type", item.type.name())
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year));
            }
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("folder", playlist.folder)
                    .put("ownerClassName", playlist.ownerClassName)
                    .put("source", playlist.source.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex)
                    .put("position", playlist.position)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            List<AudioItem> items = new ArrayList<>();
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                items.add(new AudioItem(AudioItem.TrackType.valueOf(item.getString("type")),
                        item.optString("uri"), item.optString("title"),
                        item.optString("description"), item.optString("artist"),
                        item.optString("album"), item.optString("year")));
            }
            Playlist playlist = new Playlist(json.optString("id", null),
                    json.optString("name", null), json.optString("folder"), items);
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.position = json.optInt("position");
            int index = json.optInt("currentIndex", -1);
            playlist.currentIndex = playlist.isValidIndex(index) ? index : -1;
            return playlist;
        }
    }
}
