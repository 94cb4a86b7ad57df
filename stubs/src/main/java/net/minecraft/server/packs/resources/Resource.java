// Stand-in for the host's net.minecraft.server.packs.resources.Resource: holds only what the mod uses.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** One pack file, opened on demand. */
public class Resource {
    /** Opens the file's bytes. */
    @FunctionalInterface
    public interface Opener {
        InputStream open() throws IOException;
    }

    private final Opener opener;

    public Resource(Opener opener) {
        this.opener = opener;
    }

    public InputStream open() throws IOException {
        return opener.open();
    }

    public BufferedReader openAsReader() throws IOException {
        return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
    }
}
