/* Stand-in for the TDES server's store of publisher settings; nothing here reads it. */
package com.pellarex.tdes.handlers.publisher;

public class PublisherDao {
}
