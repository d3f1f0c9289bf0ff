package com.nordania.spatialManager;

/*
 * linked list for use in line graph
 */
public class LinkedList {
    public class Item {
    	double value;
    	Item next;
        
        public Item(double value) {
        	this.value = value;
            next = null; 
        }
    }
    
    /**
     * The list always holds exactly size items, all initialised to 0; head is the oldest and tail
     * the newest.
     */
    private Item head = new Item(0);
    private Item tail;
    private int size;
    
    public LinkedList(int size) {
    	Item current = head;
		// Starts from 1 because head already counts as one item; a size below 1 still leaves one
		// item while getArray sizes its array by size.
		for (int i = 1; i < size; i++) {
			current.next = new Item(0);
			current = current.next;
		}
		tail = current;
		this.size = size;
    }
    
    // Moves the oldest item from the head to the tail and stores the new value in it
    public void pushPop(double x) {
		// Reuses the head item as the new tail instead of allocating, so the length never changes
		// and no garbage is created per sample.
		tail.next = head;
		tail = tail.next;
		head = head.next;
		tail.value = x;
		tail.next = null;
    }
    
    public double peek() {
    	return tail.value;
    }
    
    /**
     * Returns a new array from oldest to newest, independent of later pushes.
     */
    public double[] getArray() {
    	double[] array = new double[size];
    	Item current = head;
    	for (int i = 0; i < size; i++) {
    		array[i] = current.value;
    		current = current.next;
    	}
    	return array;
    }
}
