package cn.velvevik.lib;

import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * Public-field data holder; hasMdd, hasCss and iconLoaded start false, and mdxReader, mddReader and
 * mddVolumes link it to MdxDictionary readers.
 */
public class Record {
    public String rootDir;
    public int color;
    public float scale;
    public String seq;
    public String path;
    public String caption;
    public boolean hasMdd = false;
    public boolean hasCss = false;
    public boolean iconLoaded = false;

    public String fileName;
    public Drawable icon = null;

    public boolean opened;
    public boolean onlyShowCaption;
    public boolean disabled;
    public boolean hasJs;

    public MdxDictionary mdxReader;
    public MdxDictionary mddReader;
    public List<MdxDictionary> mddVolumes;
}
