/*
 * Reads and writes whole XML documents as files resolved against one base directory, using the
 * JDK's DOM parser and a transformer. Failures are logged rather than thrown: load yields null and
 * save simply returns.
 */
package com.alvero.lifecycle;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.util.logging.Log;

import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML files under one directory, named by paths such as "/snapshots2.xml".
 */
public final class XmlStore {
    @NotNull
    private final File directory;

    public XmlStore(@NotNull File directory) {
        this.directory = directory;
    }

    /**
     * The file's root element; null when the file does not exist or cannot be read.
     */
    @Nullable
    public Element load(@NotNull String path) {
        File file = new File(directory, path);
        // A missing path or a directory gives null without logging. Only a file that fails to
        // parse is logged.
        if (!file.isFile()) {
            return null;
        }
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        } catch (Exception e) {
            Log.error("Cannot read " + file, e);
            return null;
        }
    }

    public void save(@NotNull String path, @NotNull Document document) {
        File file = new File(directory, path);
        try {
            // Missing parent directories are created first, so a path such as "/a/b.xml" can be
            // saved into a fresh directory.
            Files.createDirectories(file.getParentFile().toPath());
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The transformer copies the DOM unchanged and adds only indentation.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(document), new StreamResult(file));
        } catch (Exception e) {
            Log.error("Cannot write " + file, e);
        }
    }
}
