/*
 * Keeps strings in last-in, first-out order in an ArrayList: push appends, pull removes the last
 * item, and get reads any index without changing the list.
 */
package zed.toneroom.common;

import java.util.ArrayList;
import java.util.List;

public class TextStack {
	private List<String> history;
	
	
	public int size(){
		return history.size();
	}
	
	public int getLastIndex(){
	   return history.size() > 0 ? history.size() -1:-1;
	}
	
	public void push(String item) {
		history.add(item);
	}
	
	public String pull(){
		// On an empty stack getLastIndex gives -1, so remove throws IndexOutOfBoundsException;
		// check isEmpty first.
		return history.remove(getLastIndex());
	}
	
	public String get(int index){
		return history.get(index);
	}
	
	public boolean isEmpty(){
		return history.isEmpty();
	}
	
	public TextStack(){
		history = new ArrayList<String>();
	}
}
