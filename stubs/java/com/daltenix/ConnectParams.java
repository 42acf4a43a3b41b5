package com.daltenix;

/** Stand-in for the DalteNix AR engine (no registry serves it): what a connect request carries. */
public class ConnectParams {
}
