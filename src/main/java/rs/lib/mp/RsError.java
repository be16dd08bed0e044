package rs.lib.mp;

/** The error a task finishes with: an id, a description for the user and optional details. */
public class RsError extends Exception {
    private final String id;
    private final String details;

    public RsError(String id, String description) {
        this(id, description, null);
    }

    public RsError(String id, String description, String details) {
        // The description becomes the exception message; details stay apart from it.
        super(description);
        this.id = id;
        this.details = details;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return getMessage();
    }

    public String getDetails() {
        return details;
    }
}
