package com.dalralor.slcq.model;

/**
 * A resource meta's md5 list; UpdateResActivity only declares fields of this type.
 */
public class Md5Info {
}
