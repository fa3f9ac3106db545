package com.evbevex.crucible.model;

/**
 * Whether a review participant has read a file of the review. No record means unread; read=false
 * means the participant chose to leave it unread. lastUnreadDateTime records when the file was
 * last made unread again (by a new revision).
 */
public class FileReadStatus {
    public enum Status {
        UNREAD,
        READ,
        LEAVE_UNREAD
    }

    private Integer id;
    private ReviewParticipant participant;
    private FileRevisionExtraInfo frx;
    private Boolean read;
    private Long lastUnreadDateTime;

    public FileReadStatus() {
    }

    public FileReadStatus(ReviewParticipant participant, FileRevisionExtraInfo frx, Boolean read) {
        this.participant = participant;
        this.frx = frx;
        this.read = read;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public ReviewParticipant getParticipant() {
        return participant;
    }

    public void setParticipant(ReviewParticipant participant) {
        this.participant = participant;
    }

    public FileRevisionExtraInfo getFrx() {
        return frx;
    }

    public void setFrx(FileRevisionExtraInfo frx) {
        this.frx = frx;
    }

    public Boolean getRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public Long getLastUnreadDateTime() {
        return lastUnreadDateTime;
    }

    public void setLastUnreadDateTime(Long lastUnreadDateTime) {
        this.lastUnreadDateTime = lastUnreadDateTime;
    }
}
