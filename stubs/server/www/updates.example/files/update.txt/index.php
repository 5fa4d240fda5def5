Version 784 is out.
Served by the local stand-in.
