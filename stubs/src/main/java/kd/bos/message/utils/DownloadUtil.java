// Stand-in for the platform's download helper: writes a text file (each section a heading line and
// its text) into the download folder (setting download.dir, else <tmp>/bos-download) and gives its
// url; the users allowed to download a url are rows of t_msg_downloadperm.
package kd.bos.message.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.Tuple;
import kd.bos.db.DB;

public class DownloadUtil {

    public String flushTempTxtFile(String fileTitle, List<Tuple<String, String>> sections) {
        StringBuilder text = new StringBuilder();
        for (Tuple<String, String> section : sections) {
            text.append(section.getItem1()).append("\r\n").append(section.getItem2()).append("\r\n");
        }
        File dir = new File(System.getProperty("download.dir", new File(System.getProperty("java.io.tmpdir"), "bos-download").getPath()),
                UUID.randomUUID().toString().replace("-", ""));
        File file = new File(dir, fileTitle + ".txt");
        try {
            Files.createDirectories(dir.toPath());
            Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
        return file.toURI().toString();
    }

    public void addDownloadPermissionForAllUserApp(String entityNumber, String url, String userId) {
        DB.update("insert into t_msg_downloadperm(furl, fentitynumber, fuserid) values (?, ?, ?)", url, entityNumber, Long.valueOf(userId));
    }
}
