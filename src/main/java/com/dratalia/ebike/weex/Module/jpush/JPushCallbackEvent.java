/*
 * Immutable event object posted on the EventBus when a push callback arrives. The three-argument
 * constructor carries an alias or tag operation result (code and sequence). The two-argument
 * constructor carries a notification click with its sneakId. Nothing changes a field after
 * construction.
 */
package com.dratalia.ebike.weex.Module.jpush;

public class JPushCallbackEvent {

    /**
     * 这里可以是三个值：Tags, Alias, Click
     */
    private String callbackType;

    private int code;

    private int seq;

    private String sneakId;

    public JPushCallbackEvent(String callbackType, int code, int seq) {
        this.callbackType = callbackType;
        this.code = code;
        this.seq = seq;
    }

    /**
     * Click events use this constructor, so code and seq stay at their default 0.
     */
    public JPushCallbackEvent(String callbackType, String sneakId){
        this.callbackType = callbackType;
        this.sneakId = sneakId;
    }

    public String getCallbackType() {
        return callbackType;
    }

    public String getSneakId() { return sneakId; }

    public int getCode() {
        return code;
    }

    public int getSeq() {
        return seq;
    }

    @Override
    public String toString() {
        return "JPushCallbackEvent{" +
                "callbackType='" + callbackType + '\'' +
                ", code=" + code +
                ", seq=" + seq +
                ", sneakId=" + sneakId +
                '}';
    }
}
