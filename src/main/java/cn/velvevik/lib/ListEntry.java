package cn.velvevik.lib;

/**
 * Row data pairing a MdxDictionary node with its title, path and disabled flag.
 */
public class ListEntry {
    public MdxDictionary node;
    public String title;
    public String path;
    public boolean disabled;
}
