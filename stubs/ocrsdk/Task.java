// Stand-in for the cloud OCR service's Java client (the service cannot be had here). See Client:
// the business-card text is read from the image file's JPEG comment segments instead of its pixels.
package ocrsdk;

public class Task {
    public enum TaskStatus {
        Unknown, Submitted, Queued, InProgress, Completed, ProcessingFailed, Deleted, NotEnoughCredits
    }

    public String Id;
    public TaskStatus Status = TaskStatus.Unknown;

    public boolean isTaskActive() {
        return Status == TaskStatus.Submitted || Status == TaskStatus.Queued || Status == TaskStatus.InProgress;
    }
}
