import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.Deflater;

/**
 * The server stand-in's episode packs (stubs/server/ShsServer.java serves them). src/data/pack/packs.txt names
 * them, one a line: pack id, chapter source in that folder (Stories.chapter), title. Each becomes
 * <serverDir>/<id>.pack, the record the game stores for a downloaded pack: short id, UTF title, then the archive
 * (Archive.parse): 5 bytes, int count, {short id; int offset} x count, chunks {int size; int unpacked; int flag;
 * bytes}. The chapter is resource 25001, stored; its script 25051, zlib-compressed (flag 1, StreamBuffer).
 * hints.txt (the tips the stand-in sends with each answer) and polls.txt (its polls) are copied beside them.
 */
public final class Pack {
    public static void build(File source, File serverDir) throws Exception {
        File dir = new File(source, "pack");
        serverDir.mkdirs();
        for (String line : Files.readAllLines(new File(dir, "packs.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.trim().split("\\s+", 3);
            byte[][] chapter = Stories.chapter(new File(dir, fields[1]));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(Integer.parseInt(fields[0]));
            out.writeUTF(fields[2]);
            out.write(archive(new int[] {25001, 25051}, chapter, new boolean[] {false, true}));
            Data.write(new File(serverDir, fields[0] + ".pack"), bytes.toByteArray());
        }
        for (String name : new String[] {"hints.txt", "polls.txt"}) {
            Data.write(new File(serverDir, name), Files.readAllBytes(new File(dir, name).toPath()));
        }
    }

    static byte[] archive(int[] ids, byte[][] entries, boolean[] compressed) throws IOException {
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        int[] offsets = new int[ids.length];
        int header = 5 + 4 + 6 * ids.length;
        for (int i = 0; i < ids.length; i++) {
            offsets[i] = header + chunks.size();
            byte[] packed = compressed[i] ? deflate(entries[i]) : entries[i];
            DataOutputStream out = new DataOutputStream(chunks);
            out.writeInt(packed.length);
            out.writeInt(entries[i].length);
            out.writeInt(compressed[i] ? 1 : 0);
            out.write(packed);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[5]);
        out.writeInt(ids.length);
        for (int i = 0; i < ids.length; i++) {
            out.writeShort(ids[i]);
            out.writeInt(offsets[i]);
        }
        chunks.writeTo(out);
        return bytes.toByteArray();
    }

    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }
}
