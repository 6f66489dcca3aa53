/*
 * Plain data holder for one log record: an id, action text, time, project name, project version
 * and an appearance count, each behind a getter and setter that store or return the value with no
 * checks. appearCount is kept as a String, not a number. The Date passed to setLogTime is stored
 * as given, so later changes the caller makes to that object show through here.
 */
package com.zenvator.utilities.actionlogger;

import java.util.Date;

public class LogEntity {
    private String logID;
    private String logAction;
    private Date logTime;
    private String logProject;
    private String projVersion;
    private String appearCount;

    public String getLogID() {
        return logID;
    }

    public void setLogID(String logID) {
        this.logID = logID;
    }

    public String getLogAction() {
        return logAction;
    }

    public void setLogAction(String logAction) {
        this.logAction = logAction;
    }

    public Date getLogTime() {
        return logTime;
    }

    public void setLogTime(Date logTime) {
        this.logTime = logTime;
    }

    public String getLogProject() {
        return logProject;
    }

    public void setLogProject(String logProject) {
        this.logProject = logProject;
    }

    public String getProjVersion() {
        return projVersion;
    }

    public void setProjVersion(String projVersion) {
        this.projVersion = projVersion;
    }

    public String getAppearCount() {
        return appearCount;
    }

    public void setAppearCount(String appearCount) {
        this.appearCount = appearCount;
    }
}
