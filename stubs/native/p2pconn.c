/*
 * Plain stand-in for libp2pconn (the peer-to-peer connection layer), one of the libraries that
 * com.torbezo.pdc.Pdc loads before libpdc. The Java side calls nothing in it; it only has to load.
 * Not the real library.
 */
const char *p2pconn_standin_name(void)
{
	return "p2pconn stand-in";
}
