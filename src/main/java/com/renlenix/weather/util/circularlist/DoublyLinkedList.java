package com.renlenix.weather.util.circularlist;

/**
 * A circular doubly linked list: the last node's next is the root, and the root's prev is the last.
 */
public class DoublyLinkedList<T> {

	private Node<T> root;
	private int size;

	public void add(T value) {
		Node<T> node = new Node<T>(value);
		if (root == null) {
			node.next = node;
			node.prev = node;
			root = node;
		} else {
			Node<T> last = root.prev;
			last.next = node;
			node.prev = last;
			node.next = root;
			root.prev = node;
		}
		size++;
	}

	public int size() {
		return size;
	}

	public Node<T> getRoot() {
		return root;
	}
}
