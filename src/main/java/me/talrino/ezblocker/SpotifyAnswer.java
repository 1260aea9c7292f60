/*
 * Gson fills these fields by matching JSON key names from the artist search. isAd reads only
 * artists and each artist's name.
 */
package me.talrino.ezblocker;

import java.util.ArrayList;

public class SpotifyAnswer {
    public Info info;
    public ArrayList<Artist> artists;

    public class Info {
        public int offset;
        public String query;
        public String type;
        public int limit;
        public int page;
        public int num_results;
    }

    public class Artist {
        public String name;
        public String href;
        public float popularity;
    }
}
