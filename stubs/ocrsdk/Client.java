// Stand-in for the cloud OCR service's Java client (the service cannot be had here). It cannot read
// pixels: it reads the card's text from the JPEG comment segments (marker 0xFFFE) of the image file,
// lines like "Name: Anna Berg" or "Address.City: Bonn" (field type, optional ".Component"), and
// builds the service's business-card XML from them. Tasks finish at once and live in memory.
package ocrsdk;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Client {
    private static final Pattern LINE = Pattern.compile("^\\s*([A-Za-z]+)(?:\\.([A-Za-z]+))?\\s*:\\s*(.*?)\\s*$");
    private static final Map<String, Task> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, String> RESULTS = new ConcurrentHashMap<>();

    public String applicationId;
    public String password;

    public Task processBusinessCard(String filePath, BusCardSettings settings) throws Exception {
        Task task = new Task();
        task.Id = UUID.randomUUID().toString();
        String xml = null;
        try {
            xml = toXml(readComments(Files.readAllBytes(Paths.get(filePath))));
        } catch (Exception ignored) {
            // An unreadable file fails the task, as an unreadable image would.
        }
        if (xml != null) {
            RESULTS.put(task.Id, xml);
            task.Status = Task.TaskStatus.Completed;
        } else {
            task.Status = Task.TaskStatus.ProcessingFailed;
        }
        TASKS.put(task.Id, task);
        return task;
    }

    public Task getTaskStatus(String taskId) throws Exception {
        Task task = TASKS.get(taskId);
        if (task == null) {
            throw new Exception("Unknown task " + taskId);
        }
        return task;
    }

    public void downloadResult(Task task, OutputStream out) throws Exception {
        String xml = RESULTS.get(task.Id);
        if (xml == null) {
            throw new Exception("No result for task " + task.Id);
        }
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Text of all comment segments between SOI and SOS, or "" when there is none. */
    private static String readComments(byte[] b) {
        StringBuilder text = new StringBuilder();
        if (b.length < 2 || (b[0] & 0xFF) != 0xFF || (b[1] & 0xFF) != 0xD8) {
            return "";
        }
        int pos = 2;
        while (pos + 1 < b.length && (b[pos] & 0xFF) == 0xFF) {
            int marker = b[pos + 1] & 0xFF;
            pos += 2;
            if (marker == 0xFF) { // fill byte
                pos--;
                continue;
            }
            if (marker == 0xDA || marker == 0xD9) {
                break;
            }
            if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
                continue; // no length
            }
            if (pos + 1 >= b.length) {
                break;
            }
            int len = ((b[pos] & 0xFF) << 8) | (b[pos + 1] & 0xFF);
            if (len < 2 || pos + len > b.length) {
                break;
            }
            if (marker == 0xFE) {
                text.append(new String(b, pos + 2, len - 2, StandardCharsets.UTF_8)).append('\n');
            }
            pos += len;
        }
        return text.toString();
    }

    /** Business-card XML from "Key: value" lines, or null when there is no such line. */
    private static String toXml(String text) {
        // type -> {own value (may be null), components}
        Map<String, String> values = new LinkedHashMap<>();
        Map<String, Map<String, String>> components = new LinkedHashMap<>();
        for (String line : text.split("\r?\n")) {
            Matcher m = LINE.matcher(line);
            if (!m.matches() || m.group(3).isEmpty()) {
                continue;
            }
            String type = m.group(1);
            if (!components.containsKey(type)) {
                components.put(type, new LinkedHashMap<String, String>());
                values.put(type, null);
            }
            if (m.group(2) == null) {
                values.put(type, m.group(3));
            } else {
                components.get(type).put(m.group(2), m.group(3));
            }
        }
        if (components.isEmpty()) {
            return null;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<document><businessCard>\n");
        for (Map.Entry<String, Map<String, String>> field : components.entrySet()) {
            String value = values.get(field.getKey());
            if (value == null) {
                // Only components were given: the field's value joins them.
                value = String.join(" ", field.getValue().values());
            }
            xml.append("<field type=\"").append(escape(field.getKey())).append("\"><value>")
                    .append(escape(value)).append("</value>");
            if (!field.getValue().isEmpty()) {
                xml.append("<fieldComponents>");
                for (Map.Entry<String, String> c : field.getValue().entrySet()) {
                    xml.append("<fieldComponent type=\"").append(escape(c.getKey())).append("\"><value>")
                            .append(escape(c.getValue())).append("</value></fieldComponent>");
                }
                xml.append("</fieldComponents>");
            }
            xml.append("</field>\n");
        }
        return xml.append("</businessCard></document>\n").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
