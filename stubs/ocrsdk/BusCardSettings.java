// Stand-in for the cloud OCR service's Java client (the service cannot be had here). See Client:
// the business-card text is read from the image file's JPEG comment segments instead of its pixels.
// The settings are kept but change nothing: the result is always business-card XML.
package ocrsdk;

public class BusCardSettings {
    public enum OutputFormat {
        xml
    }

    private String language;
    private OutputFormat outputFormat = OutputFormat.xml;

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setOutputFormat(OutputFormat outputFormat) {
        this.outputFormat = outputFormat;
    }
}
