/*
 * Carries the data of one scheduled network operation: tag, arguments, retry counts, progress,
 * result code, result and a status message. It only stores values; nothing here changes state or
 * compares retries with maxRetries, so callers drive every step.
 */
package com.melbetia.access.android.network;

public class Operation {
    /**
     * A new Operation starts as OperationScheduled; callers change the public state field
     * directly.
     */
    public static enum OperationState {
        OperationScheduled,
        OperationInProgress,
        OperationComplete
    }

    public OperationState state = OperationState.OperationScheduled;
    private String tag;
    private String message;
    private int maxRetries;
    private Object[] args;
    private int retries;
    /**
     * Package-private, so classes in this package can set these three fields without going through
     * the setters.
     */
    int resultCode;
    Object result;
    int progress;

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setArgs(Object[] args) {
        this.args = args;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Object getResult() {
        return result;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getMessage() {
        return message;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public int getProgress() {
        return progress;
    }

    public Object[] getArgs() {
        return args;
    }

    public String getTag() {
        return tag;
    }

    public int getMaxRetries() {
        return maxRetries;
    }
}
