package net.pelvito;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * Selection task
 * 
 */
public abstract class SelectorTask extends SelectorTask2 {
	SelectorTask next;
	/**
	 * Create a selection task.
	 */
	protected SelectorTask() { super(0); }

	/**
	 * @param selector
	 * @throws IOException
	 */
	protected abstract void onSelect(Selector selector) throws IOException;
	
	/**
	 * @param key
	 *            the selected key
	 * @throws IOException
	 */
	protected abstract void onKey(SelectionKey key) throws IOException;
}
