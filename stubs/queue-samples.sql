-- Queues the two sample declarations for agent 1 (run with psql, as the README shows).
INSERT INTO dec_serv.declaratii (agent, fisier, cod, tip_dec, an, luna, tip_per) VALUES
  (1, 'buna.xml', 1, 'Stub', 2013, 1, 'L'),
  (1, 'gresita.xml', 0, 'Stub', 2013, 1, 'L');
