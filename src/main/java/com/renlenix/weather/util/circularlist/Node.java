/*
 * One node of a doubly linked list: a fixed value plus next and prev links that only same-package
 * code can set.
 */
package com.renlenix.weather.util.circularlist;

public class Node<T> {

	private final T value;
	Node<T> next;
	Node<T> prev;

	Node(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	public Node<T> getNext() {
		return next;
	}

	public Node<T> getPrev() {
		return prev;
	}
}
