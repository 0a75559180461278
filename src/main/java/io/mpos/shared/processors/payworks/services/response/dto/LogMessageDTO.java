/*
 * Holds a single log entry of level, tag and message, built either empty or from all three values,
 * with equality, hashing and a string form over every field.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

public class LogMessageDTO {

    private int level;
    private String tag;
    private String message;

    /**
     * Leaves level at 0 and tag and message null until the setters run.
     */
    public LogMessageDTO() {}

    public LogMessageDTO(int level, String tag, String message) {
        this.level = level;
        this.tag = tag;
        this.message = message;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LogMessageDTO that = (LogMessageDTO) o;

        // level is a primitive int, so it is compared directly before the two nullable strings.
        if (level != that.level) return false;
        if (tag != null ? !tag.equals(that.tag) : that.tag != null) return false;
        return !(message != null ? !message.equals(that.message) : that.message != null);

    }

    public int getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public int hashCode() {
        // Example: level 3 with tag and message null gives 3, then 31·3 = 93, then 31·93 = 2883.
        int result = level;
        result = 31 * result + (tag != null ? tag.hashCode() : 0);
        result = 31 * result + (message != null ? message.hashCode() : 0);
        return result;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        return "LogMessageDTO{" +
                "level=" + level +
                ", tag='" + tag + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
