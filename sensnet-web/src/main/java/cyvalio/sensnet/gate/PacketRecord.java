/*
 * Holds one incoming packet together with either its response packet or an integer result, stamped
 * with the creation time as text, and exposes getter and setter pairs that JAXB binds to XML.
 */
package cyvalio.sensnet.gate;

import cyvalio.sensnet.core.Packet;

import java.util.Date;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Provides a basic data structure to store single
 * data and its subsequent response in a bunch.
 */
@XmlRootElement
public class PacketRecord {
	/**
	 * JAXB needs a no-argument constructor when unmarshalling; all fields stay null until the
	 * setters fill them.
	 */
	PacketRecord() {
	}
	public PacketRecord(Packet in,Packet out) {
		// Stores the default Date string at construction, so the time is kept and compared as
		// text.
		this.date=new Date().toString();
		this.entry=in;
		this.response=out;
	}
	public PacketRecord(Packet in,int result) {
		this.date=new Date().toString();
		this.entry=in;
		// Records with no response packet carry an integer result instead; the other constructor
		// leaves number null.
		this.response=null;
		this.number=result;
	}
	
	public String getDate() {return date;}
	public Packet getEntry() {return entry;}
	public Packet getResponse() {return response;}
	public Integer getNumber() {return number;}
	
	public void setNumber(Integer number) {this.number=number;}
	public void setDate(String date) {this.date=date;}
	public void setEntry(Packet in) {entry=in;}
	public void setResponse(Packet response) {this.response=response;}
	
	/**
	 * Leaves number out, as equals does, so records that differ only in number are equal and share
	 * a hash.
	 */
	@Override public int hashCode() {
		int hash=3;
		hash=89*hash+Objects.hashCode(this.date);
		hash=89*hash+Objects.hashCode(this.entry);
		hash=89*hash+Objects.hashCode(this.response);
		return hash;
	}
	@Override public boolean equals(Object obj) {
		if(obj==null) {return false;}
		// Compares exact runtime classes, so a subclass instance never equals a plain
		// PacketRecord.
		if(getClass()!=obj.getClass()) {return false;}
		final PacketRecord other=(PacketRecord)obj;
		if(!Objects.equals(this.date,other.date)) {return false;}
		if(!Objects.equals(this.entry,other.entry)) {return false;}
		if(!Objects.equals(this.response,other.response)) {return false;}
		return true;
	}
	@Override public String toString() {
		return "PacketRecord{"
			+"date="+date
			+", number="+number
			+", entry="+entry
			+", response="+response
			+'}';
	}

	private String date;
	private Integer number;
	private Packet entry;
	private Packet response;
}
