package cn.hzw.graffiti.bean;

/**
 * Posted on EventBus when saving an annotation went wrong.
 */
public class EventErrorBean {

    private boolean error;

    public EventErrorBean(boolean error) {
        this.error = error;
    }

    public boolean isError() {
        return error;
    }
}
