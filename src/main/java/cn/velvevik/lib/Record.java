package cn.velvevik.lib;

import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * Public-field data holder; hasMdd, hasCss and iconLoaded start false, and parentNode, lastNode and
 * children link it to MdxDictionary nodes.
 */
public class Record {
    public String name;
    public int level;
    public float weight;
    public String seq;
    public String label;
    public String iconUrl;
    public boolean hasMdd = false;
    public boolean hasCss = false;
    public boolean iconLoaded = false;

    public String summary;
    public Drawable icon = null;

    public boolean visible;
    public boolean enabled;
    public boolean disabled;
    public boolean hasJs;

    public MdxDictionary parentNode;
    public MdxDictionary lastNode;
    public List<MdxDictionary> children;
}
