package com.torrotix.commons.fileutils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Accepts the files below a base directory whose relative paths match an include pattern and no
 * exclude pattern; with no include pattern every path is included. Patterns are relative to the
 * base, with '/' (or '\') between names: <code>?</code> matches one character and <code>*</code>
 * any characters within a name, <code>**</code> any number of directories (so
 * <code>**&#47;*.txt</code> matches a.txt and sub/b.txt); a pattern ending in '/' matches
 * everything below that directory.
 */
public class DirectoryFileFilter implements FileFilter {

    private final File base;
    private final List<Pattern> includes = new ArrayList<Pattern>();
    private final List<Pattern> excludes = new ArrayList<Pattern>();

    /**
     * @return a filter, without patterns, for the files below the base directory
     */
    public static DirectoryFileFilter getFilter(File base) {
        return new DirectoryFileFilter(base);
    }

    protected DirectoryFileFilter(File base) {
        this.base = base;
    }

    public void addInclude(String pattern) {
        includes.add(toRegex(pattern));
    }

    public void addExclude(String pattern) {
        excludes.add(toRegex(pattern));
    }

    public boolean accept(File file) {
        String path = FileUtils.getRelativeFileName(base, file).replace('\\', '/');
        return (includes.isEmpty() || matches(includes, path)) && !matches(excludes, path);
    }

    private static boolean matches(List<Pattern> patterns, String path) {
        for (Pattern pattern : patterns) {
            if (pattern.matcher(path).matches()) {
                return true;
            }
        }
        return false;
    }

    private static Pattern toRegex(String pattern) {
        String p = pattern.replace('\\', '/');
        if (p.endsWith("/")) {
            p = p + "**";
        }
        StringBuilder regex = new StringBuilder();
        int i = 0;
        while (i < p.length()) {
            char c = p.charAt(i);
            if (p.startsWith("**/", i)) {
                regex.append("(?:.*/)?");
                i += 3;
            }
            else if (p.startsWith("/**", i) && i + 3 == p.length()) {
                regex.append("(?:/.*)?");
                i += 3;
            }
            else if (p.startsWith("**", i)) {
                regex.append(".*");
                i += 2;
            }
            else if (c == '*') {
                regex.append("[^/]*");
                i++;
            }
            else if (c == '?') {
                regex.append("[^/]");
                i++;
            }
            else {
                regex.append(Pattern.quote(String.valueOf(c)));
                i++;
            }
        }
        return Pattern.compile(regex.toString());
    }
}
