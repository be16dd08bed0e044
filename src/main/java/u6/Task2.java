package u6;

/** A piece of work to run, on whatever thread it is handed to. */
public interface Task2 extends Runnable {
    @Override
    void run();
}
