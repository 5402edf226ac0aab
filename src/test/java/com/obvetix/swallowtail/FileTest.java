/*
 * Exercises the bridge's FileService actions: content goes in and comes out as base64. Paths are
 * relative to Constants.root, or to Constants.filesRoot when the trailing useCache flag is true,
 * and a path that leaves its root is refused.
 */
package com.obvetix.swallowtail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvetix.swallowtail.common.Constants;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileTest {
    @Rule
    public final Page page = new Page();

    /**
     * Prefixes the action name, so file("ReadFile", …) calls FileService_ReadFile.
     */
    private JSONObject file(String action, String args) throws Exception {
        return page.call("BaseNativeBridge", "FileService_" + action, args);
    }

    @Test
    public void writeAppendReadRenameAndDeleteAFile() throws Exception {
        // "aGVs" and "bG8=" are base64 for "hel" and "lo".
        assertEquals(0, file("WriteFile", "['notes.txt', 'aGVs']").getInt("code"));
        assertEquals(0, file("AppendFile", "['notes.txt', 'bG8=']").getInt("code"));
        // ReadFile returns the whole file as base64; trim drops any whitespace around the encoded
        // text.
        assertEquals("aGVsbG8=", file("ReadFile", "['notes.txt']").getString("data").trim());
        // "hel" plus "lo" makes 5 bytes on disk, so AppendFile adds to the file rather than
        // replacing it.
        assertEquals(5, new File(Constants.root, "notes.txt").length());

        assertTrue(file("RenameFile", "['notes.txt', 'renamed.txt']").getBoolean("data"));
        // Renaming a file that no longer exists gives false in data rather than an error code.
        assertFalse(file("RenameFile", "['notes.txt', 'other.txt']").getBoolean("data"));
        assertEquals(0, file("DeleteFile", "['renamed.txt']").getInt("code"));
        assertFalse(new File(Constants.root, "renamed.txt").exists());
    }

    @Test
    public void useCacheKeepsTheFileUnderFilesRoot() throws Exception {
        assertEquals(0, file("WriteFile", "['cached.txt', 'aGVs', true]").getInt("code"));
        assertTrue(new File(Constants.filesRoot, "cached.txt").exists());
        assertFalse(new File(Constants.root, "cached.txt").exists());
        assertEquals("aGVs", file("ReadFile", "['cached.txt', true]").getString("data").trim());
    }

    @Test
    public void aPathThatClimbsOutOfItsRootAnswersAnError() throws Exception {
        // With useCache the path is resolved under filesRoot; ".." climbs out, so the reply is
        // code 1 with "Invalid path" and no file is written.
        JSONObject reply = file("WriteFile", "['../outside.txt', 'aGVs', true]");
        assertEquals(1, reply.getInt("code"));
        assertTrue(reply.getString("msg").contains("Invalid path"));
        assertFalse(new File(Constants.tempRoot, "outside.txt").exists());
        // The same refusal holds without useCache, under Constants.root.
        assertEquals(1, file("ReadFile", "['../../x']").getInt("code"));
    }
}
