/*
 * Thin wrapper that forwards whole-list fetches and single-request loads to the RequestDispatcher
 * given at construction.
 */
package resource;

import app.request.Request;
import app.request.RequestDispatcher;
import app.request.RequestHandler;
import app.request.ResponseHandler;

final class LoaderAdapter {

    private final RequestDispatcher backend;

    public LoaderAdapter(RequestDispatcher backend) {
        this.backend = backend;
    }

    public void fetch(boolean force, RequestHandler handler) {
        // The force flag is passed to the dispatcher unchanged.
        this.backend.dispatchWithFlag(force, handler);
    }

    public void load(Request request, ResponseHandler handler) {
        this.backend.dispatch(request, handler);
    }
}
