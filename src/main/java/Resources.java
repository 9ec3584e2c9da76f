import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class Resources {
    // PNG data read so far, kept under name + ".png". The arrays are handed out as they are kept.
    private static Hashtable data = new Hashtable();

    public static byte[] getData(String name) {
        return (byte[]) data.get(name);
    }

    // Reads the "/name.png" resource and keeps its bytes, or gives null when there is none.
    public static byte[] loadData(String name) {
        InputStream in = Resources.class.getResourceAsStream(new StringBuffer("/").append(name).append(".png").toString());
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            byte[] bytes = out.toByteArray();
            data.put(new StringBuffer(String.valueOf(name)).append(".png").toString(), bytes);
            return bytes;
        } catch (Exception localException) {
            return null;
        }
    }
}
