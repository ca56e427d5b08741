-- fct_intervaldate(date, keyword, number, unit): the date moved by number units (such as 3 and 'months'),
-- for the part formula "interval <number> <unit>" of a date field. Load it once into the EtlTool database:
--   psql -h localhost -U etltool -d etltool -f src/main/resources/fct_intervaldate.sql
CREATE OR REPLACE FUNCTION fct_intervaldate(p_date text, p_keyword text, p_number integer, p_unit text)
RETURNS timestamp AS
$BODY$
BEGIN
  RETURN p_date::timestamp + (p_number || ' ' || p_unit)::interval;
END;
$BODY$
LANGUAGE plpgsql IMMUTABLE;
