-- Stand-in for the Oracle package dec_serv that DECConnection calls: the queue of declarations
-- that the validator agents take, and get_declaratie.
CREATE SCHEMA IF NOT EXISTS dec_serv;

CREATE TABLE IF NOT EXISTS dec_serv.declaratii (
  id      serial PRIMARY KEY,
  agent   int NOT NULL,
  fisier  varchar(400),             -- fisierul de sub xmlPath; la un cod negativ, mesajul
  cod     int NOT NULL DEFAULT 0,   -- masca optiunilor, sau un cod negativ (-4 sarit, altul opreste)
  tip_dec varchar(40),
  an      int,
  luna    int,
  tip_per varchar(4),
  preluat boolean NOT NULL DEFAULT false
);

-- cod intra ca id-ul agentului si iese ca acel cod al declaratiei; -1 cand nu e nimic de preluat
CREATE OR REPLACE FUNCTION dec_serv.get_declaratie(OUT fisier varchar, INOUT cod int, OUT tip_dec varchar,
                                                   OUT an int, OUT luna int, OUT tip_per varchar)
AS $$
DECLARE
  r dec_serv.declaratii%ROWTYPE;
BEGIN
  SELECT d.* INTO r FROM dec_serv.declaratii d
   WHERE d.agent = get_declaratie.cod AND NOT d.preluat
   ORDER BY d.id LIMIT 1 FOR UPDATE SKIP LOCKED;
  IF NOT FOUND THEN
    fisier := 'nu sunt declaratii de procesat';
    cod := -1;
    RETURN;
  END IF;
  UPDATE dec_serv.declaratii d SET preluat = true WHERE d.id = r.id;
  fisier := r.fisier;
  cod := r.cod;
  tip_dec := r.tip_dec;
  an := r.an;
  luna := r.luna;
  tip_per := r.tip_per;
END
$$ LANGUAGE plpgsql;
