package jp.ralmedor.turtle_mitsui.turtle;

/**
 * Plain holder for one stored step row: its id, step text and timestamp.
 */
public class StepData {
    protected int id;
    protected String steps;
    protected String lastupdate;

    /**
     * This is an ordinary method, not a constructor, so a new StepData holds 0 and nulls until
     * Note is called.
     */
    public void Note(int id, String steps, String lastupdate) {
        this.id = id;
        this.steps = steps;
        this.lastupdate = lastupdate;
    }

    /**
     * getter of steps
     */
    public String getSteps(){
        return steps;
    }

    /**
     * getter of lastupdate
     */
    public String getLastupdate(){
        return lastupdate;
    }

    /**
     * getter of id
     */
    public int getId() {
        return id;
    }
}
