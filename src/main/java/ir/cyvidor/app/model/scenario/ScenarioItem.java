package ir.cyvidor.app.model.scenario;

/** One command of a scenario: its title, its appliance's class key, its JSON and its delay in ms. */
public class ScenarioItem {
    private String title;
    private String classKey;
    private String commandJson;
    private int delay;

    public ScenarioItem(String title, String classKey, String commandJson, int delay) {
        this.title = title;
        this.classKey = classKey;
        this.commandJson = commandJson;
        this.delay = delay;
    }

    public String getTitle() { return title; }

    public String getClassKey() { return classKey; }

    public String getCommandJson() { return commandJson; }
}
