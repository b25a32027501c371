/*
 * Passes each value given to take on to all registered sinks, and tracks registered objects so
 * that every sink is told finished once the last object is unregistered.
 */
package telnovo.util;

import java.util.ArrayList;
import java.util.List;

public class Observer {
	
	List<Object> objs;
	List<Sink> sinks;
	
	
	
	public Observer() {
		objs= new ArrayList<Object>();
		sinks = new ArrayList<Sink>();
	}
	
	public Observer register(Sink sink) {
		sinks.add(sink);
		return this;
	}
	public Observer unregister(Sink sink) {
		sinks.remove(sink);
		return this;
	}

	public Observer register(Object obj) {
		objs.add(obj);
		return this;
	}
	
	/**
	 * An exception from one sink is printed and does not stop delivery to the others; objs plays
	 * no part in delivery.
	 */
	public void take(Object o) {
		
		
		if(sinks == null || sinks.size()==0)
			return;
		
		for(Sink sink:sinks) {
			try {
				sink.take(o);	
			} catch(Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	/**
	 * finished fires on every call that leaves objs empty, including the removal of an object that
	 * was never registered.
	 */
	public Observer unregister(Object obj) {
		
		objs.remove(obj);
		if(isEmpty())
			for(Sink sink:sinks)
				try {
					sink.finished();
				} catch(Exception e) {
					e.printStackTrace();
				}
		
		
		return this;
	}
	
	public boolean isEmpty() {
		return objs.isEmpty();
	}

	
}
