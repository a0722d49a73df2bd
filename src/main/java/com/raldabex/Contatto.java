package com.raldabex;

/**
 * The bridge to a Contatto bus: an I/O server of type 44 whose address is the bus gateway; as
 * Domino, in HTTPServer.ContattoHook.
 */
class Contatto extends Domino {
	Contatto(int index) {
		super(index);
	}
}
