java -cp target\norlenex-server.jar ServerLoader
