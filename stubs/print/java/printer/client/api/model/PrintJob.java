// STAND-IN for the print service SDK's model class, which cannot be had. The app uses this one
// type for a printer (listed, chosen, printed to): id and name of the printer.
package printer.client.api.model;

public class PrintJob {
    private final String id;
    private final String name;

    public PrintJob(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
