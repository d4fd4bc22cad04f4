package website.orderapp.core.ui

/** A live resource state: loaded data, or a spinner, or an error — with a
 *  reload action. */
class Live<T>(val data: T?, val error: String?, val loading: Boolean, val reload: () -> Unit)
