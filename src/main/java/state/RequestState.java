package state;

/** The state of the request that a thread is serving; ThreadLocalHolder keeps one for each thread. */
public class RequestState {
}
