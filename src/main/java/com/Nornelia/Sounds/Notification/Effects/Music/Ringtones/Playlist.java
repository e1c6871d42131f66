package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The tracks of one screen, the order in which they follow and the track that is current.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { MANUAL, AUTOMATIC }

    /**
     * MANUAL is a next or previous asked for by the user; COMPLETION is the end of a track.
     */
    public enum Trigger { MANUAL, COMPLETION }

    String id;
    String label;
    String owner;
    String folder;
    String origin;
    ArrayList<AudioItem> items = new ArrayList<>();
    ArrayList<Integer> shuffleOrder;
    AudioService.State state = AudioService.State.Stopped;
    Builder.Source source = Builder.Source.RESOURCES;
    int flags;
    int hierarchyType;
    String root;
    int userAccessFlags;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    UpdateMode updatePolicy = UpdateMode.AUTOMATIC;
    private int currentIndex = -1;

    Playlist() {}

    /**
     * Takes what the loader read from the playlist file.
     */
    Playlist(PlaylistLoader loader, Context context) {
        this.copyFrom(loader.playlist);
    }

    private void copyFrom(Playlist p) {
        this.id = p.id;
        this.label = p.label;
        this.owner = p.owner;
        this.folder = p.folder;
        this.origin = p.origin;
        this.items = p.items;
        this.shuffleOrder = p.shuffleOrder;
        this.state = p.state;
        this.source = p.source;
        this.flags = p.flags;
        this.hierarchyType = p.hierarchyType;
        this.root = p.root;
        this.userAccessFlags = p.userAccessFlags;
        this.shuffleMode = p.shuffleMode;
        this.repeatMode = p.repeatMode;
        this.updatePolicy = p.updatePolicy;
        this.currentIndex = p.currentIndex;
    }

    /**
     * The playlists handed between the screen, the manager and the service are whole objects that
     * are replaced, never edited in place, so a hand-over needs no lock.
     */
    static void beginSync() {}

    /**
     * The app's setting: true sends the screen through the playlist manager (a saved file, else
     * the resource arrays expanded and saved), false builds the list from the arrays directly.
     */
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        return this.items != null ? this.items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.size();
    }

    public AudioItem getItem(int index) {
        return this.isValidIndex(index) ? this.items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = this.getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = this.isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == this.currentIndex;
    }

    public AudioItem getCurrentItem() {
        return this.getItem(this.currentIndex);
    }

    /**
     * The same id is the same list of tracks, whether it was built, loaded or expanded.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && ObjectUtils.equal(this.id, other.id);
    }

    /**
     * Makes a new order for SHUFFLE, with the current track first so that the rest follow it.
     */
    public void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();
        for(int i = 0; i < this.size(); i++) {
            if(i != this.currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if(this.isValidIndex(this.currentIndex)) {
            order.add(0, this.currentIndex);
        }
        this.shuffleOrder = order;
    }

    /**
     * The index at a place in the playing order: the shuffle order under SHUFFLE, else the list.
     */
    private int indexAt(int place) {
        return this.usesShuffleOrder() ? this.shuffleOrder.get(place) : place;
    }

    private int placeOf(int index) {
        return this.usesShuffleOrder() ? this.shuffleOrder.indexOf(index) : index;
    }

    private boolean usesShuffleOrder() {
        return this.shuffleMode == ShuffleMode.SHUFFLE && this.shuffleOrder != null && this.shuffleOrder.size() == this.size();
    }

    /**
     * Returns false when there is no next track: the end of the list with repeat off. At a
     * track's end ONE_TRACK keeps the same track; a manual next always moves on, and wraps to the
     * first unless repeat is off.
     */
    public boolean moveToNext(Trigger trigger) {
        return this.move(trigger == Trigger.COMPLETION && this.repeatMode == RepeatMode.ONE_TRACK ? 0 : 1);
    }

    /**
     * The mirror of a manual next: back one in the playing order, to the last from the first unless
     * repeat is off.
     */
    public boolean moveToPrevious() {
        return this.move(-1);
    }

    /**
     * Moves by step places in the playing order; with no current track the first in that order
     * becomes current.
     */
    private boolean move(int step) {
        int size = this.size();
        if(size == 0) {
            return false;
        }
        if(!this.isValidIndex(this.currentIndex)) {
            this.currentIndex = this.indexAt(0);
            return true;
        }
        int place = this.placeOf(this.currentIndex) + step;
        if(place < 0 || place >= size) {
            if(this.repeatMode == RepeatMode.OFF) {
                return false;
            }
            place = (place + size) % size;
        }
        this.currentIndex = this.indexAt(place);
        return true;
    }

    /**
     * Makes items from the resource arrays: files, titles, descriptions and track types by the
     * same index. A missing title falls back to the file name.
     */
    static ArrayList<AudioItem> itemsFromArrays(String[] files, String[] titles, String[] descriptions, String[] types) {
        ArrayList<AudioItem> items = new ArrayList<>();
        for(int i = 0; i < files.length; i++) {
            String title = i < titles.length && titles[i].length() > 0 ? titles[i] : files[i];
            String description = i < descriptions.length ? descriptions[i] : "";
            String type = i < types.length ? types[i] : null;
            items.add(new AudioItem(files[i], title, description, AudioItem.Type.fromName(type)));
        }
        return items;
    }

    public static class Builder {

        public enum Source { RESOURCES, FILE }

        String id;
        Source source = Source.RESOURCES;
        UpdateMode updateMode = UpdateMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        private final String label;
        private ArrayList<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            this.label = context.getString(R.string.Audio531251_activity_title);
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.items = itemsFromArrays(files, titles, descriptions, types);
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = this.id;
            playlist.label = this.label;
            playlist.owner = this.ownerClassName;
            playlist.source = this.source;
            playlist.updatePolicy = this.updateMode;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.items = this.items;
            if(this.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's files folder, with the
     * time it was saved.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile LoaderState state = LoaderState.PENDING;
        long savedAt;
        Playlist playlist;

        public PlaylistLoader() {}

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return this.state == LoaderState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is not a playlist throws
         * IOException. Either way the state is FAILED.
         */
        public void load(Context context, String fileName) throws IOException {
            this.state = LoaderState.RUNNING;
            try(InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for(int n; (n = in.read(buffer)) > 0 && !this.isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if(this.isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                this.savedAt = json.getLong("savedAt");
                this.playlist = fromJson(json);
                if(this.state == LoaderState.RUNNING) {
                    this.state = LoaderState.DONE;
                }
            } catch(JSONException | IllegalArgumentException e) {
                this.state = LoaderState.FAILED;
                throw new IOException("Not a playlist: " + fileName, e);
            } catch(IOException e) {
                this.state = LoaderState.FAILED;
                throw e;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            this.state = LoaderState.RUNNING;
            try(FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                this.savedAt = System.currentTimeMillis();
                JSONObject json = toJson(this.playlist);
                json.put("savedAt", this.savedAt);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                this.state = LoaderState.DONE;
            } catch(JSONException e) {
                this.state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id).put("label", p.label).put("owner", p.owner).put("folder", p.folder)
                    .put("origin", p.origin).put("root", p.root).put("state", p.state.name())
                    .put("source", p.source.name()).put("flags", p.flags).put("hierarchyType", p.hierarchyType)
                    .put("userAccessFlags", p.userAccessFlags).put("shuffleMode", p.shuffleMode.name())
                    .put("repeatMode", p.repeatMode.name()).put("updatePolicy", p.updatePolicy.name())
                    .put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for(AudioItem item : p.items) {
                items.put(new JSONObject().put("url", item.url).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            json.put("items", items);
            if(p.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            }
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.label = json.optString("label", null);
            p.owner = json.optString("owner", null);
            p.folder = json.optString("folder", null);
            p.origin = json.optString("origin", null);
            p.root = json.optString("root", null);
            p.state = AudioService.State.valueOf(json.getString("state"));
            p.source = Builder.Source.valueOf(json.getString("source"));
            p.flags = json.getInt("flags");
            p.hierarchyType = json.getInt("hierarchyType");
            p.userAccessFlags = json.getInt("userAccessFlags");
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.updatePolicy = UpdateMode.valueOf(json.getString("updatePolicy"));
            JSONArray items = json.getJSONArray("items");
            for(int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(o.optString("url", null), o.optString("title", null),
                        o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                p.items.add(item);
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if(order != null) {
                p.shuffleOrder = new ArrayList<>();
                for(int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
            }
            p.currentIndex = json.getInt("currentIndex");
            return p;
        }
    }

    /**
     * Turns the four resource arrays into a playlist under the given id.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        volatile ExpanderState state = ExpanderState.PENDING;
        int flags;
        int hierarchyType;
        String root;
        int userAccessFlags;
        private final String id;
        private final Builder.Source source;
        private ArrayList<AudioItem> items;

        public PlaylistExpander(String id, Builder.Source source) {
            this.id = id;
            this.source = source;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if(this.state == ExpanderState.PENDING) {
                this.state = ExpanderState.RUNNING;
                this.items = itemsFromArrays(files, titles, descriptions, types);
                if(this.state == ExpanderState.RUNNING) {
                    this.state = ExpanderState.DONE;
                }
            }
            return this;
        }

        /**
         * Null unless the expansion ran to its end.
         */
        public Playlist toPlaylist() {
            if(this.state != ExpanderState.DONE) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = this.id;
            playlist.source = this.source;
            playlist.flags = this.flags;
            playlist.hierarchyType = this.hierarchyType;
            playlist.root = this.root;
            playlist.userAccessFlags = this.userAccessFlags;
            playlist.items = this.items;
            return playlist;
        }

        public void cancel() {
            this.state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == ExpanderState.CANCELLED;
        }
    }
}
